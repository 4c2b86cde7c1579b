package app.ixbevex.android.ext

import kotlinx.serialization.Serializable

/** A source an extension bundle provides. */
@Serializable
data class RepoSource(val id: Long, val name: String, val lang: String, val homeUrl: String?)
