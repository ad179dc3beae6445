package com.obrirel.mobilestudiotest.net

import java.io.IOException

/** A request needs a signed-in session. Distinct from a generic [IOException] so
 *  callers can ask the user to sign in. */
class AuthRequiredException(msg: String) : IOException(msg)
