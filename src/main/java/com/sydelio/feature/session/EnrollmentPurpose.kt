/*
 * Defines three enrollment purposes as plain constants with no behavior attached.
 */
package com.sydelio.feature.session

enum class EnrollmentPurpose { SignInOrEnroll, ResetPin, RegisterCard }
