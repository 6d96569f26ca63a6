/*
 * Error sent to the client. Its uri and range may be absent.
 */
package org.garletia.anypoint.server.scala.modules.configuration

import org.garletia.lsp.feature.common.Range

case class ProjectError(uri: Option[String], message: String, range: Option[Range] = None)
