package nz.zentatia.nfcard.ui

/** The Passport page: MRZ entry, waiting for the passport's tap, and the read's result. */
enum class PassportState { INPUT, READY, RESULT }
