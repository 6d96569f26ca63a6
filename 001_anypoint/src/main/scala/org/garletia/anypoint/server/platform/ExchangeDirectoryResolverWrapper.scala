/*
 * Forwards exists, readDir and isDirectory to a wrapped DirectoryResolver. Each path is first
 * rewritten through DependencyLocationUtils using the optional cache path, and paths with no
 * rewrite pass through unchanged.
 */
package org.garletia.anypoint.server.platform

import amf.core.internal.unsafe.PlatformSecrets
import org.garletia.als.common.DirectoryResolver
import org.garletia.als.common.URIImplicits._
import org.garletia.anypoint.server.scala.workspace.DependencyLocationUtils

import scala.concurrent.Future

case class ExchangeDirectoryResolverWrapper(internal: DirectoryResolver, cachePath: Option[String])
    extends DirectoryResolver
    with PlatformSecrets {

  /**
   * Yields None when getFixedLocationPath finds no rewrite; otherwise the rewritten path becomes
   * an AMF URI for the current platform.
   */
  private def transformPath(path: String): Option[String] =
    DependencyLocationUtils.getFixedLocationPath(path, cachePath).map(_.toAmfUri(platform))

  override def exists(path: String): Future[Boolean] = internal.exists(transformPath(path).getOrElse(path))

  override def readDir(path: String): Future[Seq[String]] = internal.readDir(transformPath(path).getOrElse(path))

  override def isDirectory(path: String): Future[Boolean] = internal.isDirectory(transformPath(path).getOrElse(path))
}
