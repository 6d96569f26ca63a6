/*
 * Represents a workspace folder, held as a path string, that has no project configuration.
 */
package org.garletia.anypoint.server.scala.workspace

case class NoneProjectConfiguration(folder: String)
