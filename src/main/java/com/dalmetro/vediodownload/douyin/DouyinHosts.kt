package com.dalmetro.vediodownload.douyin

/**
 * The one setting that points the app at another server: while the system property
 * [BASE_URL_PROPERTY] holds a base URL (e.g. `http://127.0.0.1:8080`), URLs of the platform's web,
 * share and CDN hosts go there with their path and query kept.
 */
object DouyinHosts {
    const val BASE_URL_PROPERTY = "douyin.base.url"

    private val HOSTS = listOf("douyin.com", "iesdouyin.com", "douyinpic.com", "douyinvod.com")
    private val URL = Regex("""^https?://([^/?#:]+)(?::\d+)?(.*)$""", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun route(url: String): String {
        val base = System.getProperty(BASE_URL_PROPERTY)?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return url
        val match = URL.find(url) ?: return url
        val host = match.groupValues[1].lowercase()
        return if (HOSTS.any { host == it || host.endsWith(".$it") }) base + match.groupValues[2] else url
    }
}
