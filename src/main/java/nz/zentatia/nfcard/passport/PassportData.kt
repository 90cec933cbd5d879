/*
 * Holds a passport's details as one immutable value: nine text fields are required, and the rest
 * default to an empty string, or to null for the photo and signature images.
 */
package nz.zentatia.nfcard.passport

import android.graphics.Bitmap

/**
 * Dates and gender stay plain strings that this class never parses or checks.
 */
data class PassportData(
    val documentType: String,
    val documentNumber: String,
    val surname: String,
    val givenNames: String,
    val nationality: String,
    val gender: String,
    val dateOfBirth: String,
    val dateOfExpiry: String,
    val issuingState: String,

    val personalNumber: String = "",
    val photo: Bitmap? = null,
    val signature: Bitmap? = null,

    val fullName: String = "",
    val placeOfBirth: String = "",
    val permanentAddress: String = "",
    val telephone: String = "",
    val profession: String = "",
    val custodyInfo: String = "",
    val issuingAuthority: String = "",
    val dateOfIssue: String = "",
    val endorsements: String = "",
    val optionalDetails: String = "",
    val personsToNotify: String = "",
)
