package com.melterio.login;

import device.Phone;
import it.fastcloud.drive.PhoneTest;
import org.junit.Test;

public class SignInTest extends PhoneTest {

  @Test
  public void signInWithEmailAndPasswordShowsTheCloudDrive() throws Exception {
    put("My Files/report.txt", "q3");
    Phone phone = signIn();
    phone.text("My Files");
  }
}
