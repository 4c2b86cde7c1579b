/*
 * Serializable repository record with a base URL, a name and an optional signing key.
 */
package app.ixbevex.android.ext

import kotlinx.serialization.Serializable

@Serializable
data class Repo(
    val baseUrl: String,
    val name: String,
    val signingKey: String?
)
