/*
 * Access levels. Constant names must match the permission strings that valueOf parses from JSON.
 */
package app.model;

public enum SharePermission {
  None,
  PreviewOnly,
  ReadOnly,
  ReadWrite,
}
