/*
 * IOException that also carries the HTTP status for callers to check.
 */
package com.obrirel.mobilestudiotest.net

import java.io.IOException

class HttpException(val code: Int, msg: String) : IOException(msg)
