package org.garletia.anypoint

import com.sun.net.httpserver.HttpServer
import _root_.exchange.ExchangeServer
import org.garletia.anypoint.server.platform.client.exchange.ExchangeClientConnectionProvider

import java.nio.file.{Files, Path}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

// Test helper: asset folders served by the Exchange stand-in
object TestExchange {
  val token = "token"

  def write(folder: Path, files: (String, String)*): Path = {
    Files.createDirectories(folder)
    files.foreach { case (name, text) => Files.writeString(folder.resolve(name), text) }
    folder
  }

  def asset(root: Path, gav: String, descriptor: String, files: (String, String)*): Path =
    // The descriptor is written first, as exchange.json under root/gav, so a later file of that
    // name in files would overwrite it.
    write(root.resolve(gav), ("exchange.json" -> descriptor) +: files: _*)

  /**
   * Port 0 lets the system pick a free port, which provider reads back from the server's address.
   */
  def start(root: Path): HttpServer = ExchangeServer.start(root, 0, token)

  def provider(server: HttpServer, tokenSent: String = token, org: String = "org"): ExchangeClientConnectionProvider =
    new ExchangeClientConnectionProvider {
      override def getEndpoint: String       = s"http://localhost:${server.getAddress.getPort}/assets/"
      override def getToken: String          = tokenSent
      override def getOwnerId: String        = "owner"
      override def getOrganizationId: String = org
    }

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)
}
