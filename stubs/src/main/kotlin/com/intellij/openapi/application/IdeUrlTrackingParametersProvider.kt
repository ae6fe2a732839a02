// Stand-in for the IDE's link tracking: adds the source and medium as query parameters.
package com.intellij.openapi.application

class IdeUrlTrackingParametersProvider {
    fun augmentUrl(url: String): String = url + (if ('?' in url) "&" else "?") + "utm_source=ide&utm_medium=link"

    companion object {
        fun getInstance(): IdeUrlTrackingParametersProvider =
            ApplicationManager.getApplication().getService(IdeUrlTrackingParametersProvider::class.java)
    }
}
