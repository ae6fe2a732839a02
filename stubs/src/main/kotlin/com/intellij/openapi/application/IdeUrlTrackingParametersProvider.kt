// Stand-in for the IDE's link tracking parameters.
package com.intellij.openapi.application

object IdeUrlTrackingParametersProvider {
  fun getInstance() = this
  fun augmentUrl(url: String) = url + (if ('?' in url) "&" else "?") + "utm_source=ide&utm_medium=link"
}
