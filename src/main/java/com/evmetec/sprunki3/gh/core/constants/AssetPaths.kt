/*
 * Gives relative asset paths for a bundled WebGL build: a folder prefix, the index page, and the
 * data and framework files.
 */
package com.evmetec.sprunki3.gh.core.constants

object AssetPaths {

    const val ARSONATE_URL_PATH_PREFIX = "html/10977888/ARSONATE - WEBGL_DEMO - 20240721 - RELEASE/"

    const val ARSONATE_INDEX_HTML = "index.html"
    const val ARSONATE_DATA = "Build/ARSONATE - WEBGL_DEMO - 20240721 - RELEASE.data"
    const val ARSONATE_FRAMEWORK_JS = "Build/ARSONATE - WEBGL_DEMO - 20240721 - RELEASE.framework.js"

    /**
     * The URL paths add ".gz" to the prefix plus the build file name, for example prefix +
     * "Build/…RELEASE.data" + ".gz".
     */
    const val ARSONATE_DATA_URL_PATH = ARSONATE_URL_PATH_PREFIX + ARSONATE_DATA + ".gz"
    const val ARSONATE_FRAMEWORK_JS_URL_PATH = ARSONATE_URL_PATH_PREFIX + ARSONATE_FRAMEWORK_JS + ".gz"

}
