/*
 * Rewrites dependency locations between the static_name placeholder folder and a concrete cache
 * path, in both directions, and the Uri variants pass that result through toAmfUri. When there is
 * no cache path, every method returns None.
 */
package org.garletia.anypoint.server.scala.workspace

import java.util.regex.Pattern

import amf.core.internal.unsafe.PlatformSecrets
import org.garletia.als.common.URIImplicits.StringUriImplicits
import org.garletia.anypoint.suggestions.ExchangeModulesCompletionPlugin

object DependencyLocationUtils extends PlatformSecrets {

  def getFixedLocationPath(location: String, cachePath: Option[String]): Option[String] = {
    cachePath.map(path => {
      val fixedDependencyLocation = ExchangeModulesCompletionPlugin.static_name
      // Everything before the last placeholder is dropped: with placeholder P, location
      // a/P/lib.raml and path /cache, the result is /cache/lib.raml.
      if (location.contains(fixedDependencyLocation)) {
        // in case folder contains more than one entry of the path, only the last one is replaced
        location
          .substring(location.lastIndexOf(fixedDependencyLocation))
          .replace(fixedDependencyLocation, path)
      } else location
    })
  }

  def setFixedLocationPath(location: String, cachePath: Option[String]): Option[String] = {
    cachePath.map(path => {
      val fixedDependencyLocation =
        // An absolute cache path keeps its leading slash in the result, so /cache/lib becomes
        // /P/lib rather than P/lib.
        if (path.startsWith("/")) "/" + ExchangeModulesCompletionPlugin.static_name
        else ExchangeModulesCompletionPlugin.static_name
      // Pattern.quote makes the path match literally in the regex, and only its first occurrence
      // is replaced.
      if (location.contains(path)) location.replaceFirst(Pattern.quote(path), fixedDependencyLocation)
      else location
    })
  }

  def getFixedLocationUri(location: String, cachePath: Option[String]): Option[String] =
    getFixedLocationPath(location, cachePath).map(_.toAmfUri(platform))

  def setFixedLocationUri(location: String, cachePath: Option[String]): Option[String] =
    setFixedLocationPath(location, cachePath).map(_.toAmfUri(platform))
}
