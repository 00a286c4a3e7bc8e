/*
 * Holds an HTTP status code, response body and optional reason text.
 */
package app.pinning

class HttpResponse(
    val statusCode: Int,
    val body: String,
    val reason: String?
)
