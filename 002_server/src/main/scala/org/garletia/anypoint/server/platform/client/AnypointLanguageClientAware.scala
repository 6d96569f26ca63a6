/*
 * Lets a component receive the Anypoint language client, exported to JavaScript.
 */
package org.garletia.anypoint.server.platform.client

import scala.scalajs.js.annotation.JSExportAll

@JSExportAll
trait AnypointLanguageClientAware {
  def connectAnypoint(anypointLanguageClient: AnypointLanguageClient): Unit
}
