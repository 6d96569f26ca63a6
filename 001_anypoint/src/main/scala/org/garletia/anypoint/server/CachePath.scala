package org.garletia.anypoint.server

/**
 * The cache folder of the running server, shared with the path tweaker; None when there is no cache.
 */
object CachePath {
  private var path: Option[String] = None

  def setPath(p: Option[String]): Unit = path = p

  def getPath: Option[String] = path
}
