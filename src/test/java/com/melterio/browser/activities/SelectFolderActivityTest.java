/*
 * Copies a file through its row menu and creates a new folder, Reports, from the options menu of
 * the select-folder screen. It then checks that the execute button turns on and that the copy
 * lands in Reports.
 */
package com.melterio.browser.activities;

import static org.junit.Assert.assertTrue;

import device.Phone;
import filemenu.ActionPhoneTest;
import java.nio.file.Files;
import org.junit.Test;

public class SelectFolderActivityTest extends ActionPhoneTest {

  @Test
  public void aFolderCreatedOnTheSelectFolderScreenTakesTheCopy() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    phone.tap("Docs");
    more(phone, "report.txt").tap("Copy");
    phone.menu("createFolder").type("alertTxt", "Reports").tap("OK");
    // until returns a boolean instead of throwing, so assertTrue is what fails if the button never
    // turns on.
    assertTrue(until(phone, () -> phone.view("executeBtn").isEnabled()));
    phone.click("executeBtn");
    assertTrue(until(phone, () -> Files.exists(drive().resolve("Reports/report.txt"))));
  }
}
