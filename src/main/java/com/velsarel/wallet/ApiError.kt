package com.velsarel.wallet

import org.json.JSONObject

/**Thrown when the API answers with an error or can't be reached. [body] keeps the parsed response,
if there was one. */
class ApiError(message: String, val status: Int, val body: JSONObject? = null) : Exception(message)
