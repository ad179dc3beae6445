package com.obrirel.mobilestudiotest.net

import java.io.IOException

/** PublishException surfaces whether the user should add/fix an API key. */
class PublishException(msg: String, val needsApiKey: Boolean) : IOException(msg)
