/*
 * Fetch outcome: body, error message and HTTP status, each nullable.
 */
package ovh.sad.bleh

data class FetchResult(
    val html: String?,
    val error: String? = null,
    val statusCode: Int? = null
)
