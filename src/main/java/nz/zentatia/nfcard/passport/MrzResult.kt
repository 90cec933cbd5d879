/*
 * Fields MrzParser takes from one check-digit-verified MRZ line.
 */
package nz.zentatia.nfcard.passport

data class MrzResult(
    val documentNumber: String,
    val dateOfBirth: String,  // YYMMDD
    val dateOfExpiry: String  // YYMMDD
)
