/*
 * Ways a machine center task finish is confirmed: none, simple, detailed.
 */
package net.raltevo.mobile.production.mtask;

enum EnumMachineCenterTaskFinishingConfirmation {
  NONE, SIMPLE, DETAILED
}
