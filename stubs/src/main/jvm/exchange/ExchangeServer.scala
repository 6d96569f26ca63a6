package exchange

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.{Files, Path, Paths}
import java.util.zip.{ZipEntry, ZipOutputStream}
import scala.jdk.CollectionConverters._

/**
 * Stand-in for the Exchange asset repository service. Serves the assets of a folder laid out
 * <root>/<groupId>/<assetId>/<version>/, each holding its files and its exchange.json:
 *  - GET /assets/<groupId>/<assetId>/<version>: the asset's metadata, one zip file per classifier of its descriptor;
 *    401 for a wrong Authorization token, 403 when the descriptor names another organizationId than the
 *    x-organization-id header, 400 for a path that is not a gav, 404 for an unknown asset. An asset without files
 *    besides its descriptor has an empty download link.
 *  - GET /download/<groupId>/<assetId>/<version>: the asset's files zipped.
 * Start: ExchangeServer <folder> <port (0 = any)> <token>
 */
object ExchangeServer {
  def main(args: Array[String]): Unit = {
    val server = start(Paths.get(args(0)), args(1).toInt, args(2))
    System.err.println(s"Exchange stand-in at http://localhost:${server.getAddress.getPort}/assets/")
  }

  def start(root: Path, port: Int, token: String): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/assets/", { ex =>
      ex.getResponseHeaders.add("Content-Type", "application/json")
      respond(ex, metadata(ex, root, token))
    })
    server.createContext("/download/", ex => respond(ex, asset(ex, root, "/download/").map(zip)))
    server.start()
    server
  }

  private def asset(ex: HttpExchange, root: Path, context: String): Either[Int, Path] = {
    val gav = ex.getRequestURI.getPath.stripPrefix(context).split('/').filter(_.nonEmpty)
    if (gav.length != 3) Left(400)
    else Some(root.resolve(gav.mkString("/"))).filter(d => Files.isRegularFile(d.resolve("exchange.json"))).toRight(404)
  }

  private def metadata(ex: HttpExchange, root: Path, token: String): Either[Int, Array[Byte]] =
    if (ex.getRequestHeaders.getFirst("Authorization") != token) Left(401)
    else
      asset(ex, root, "/assets/").flatMap { folder =>
        val descriptor = ujson.read(Files.readString(folder.resolve("exchange.json"))).obj
        val organization = descriptor.get("organizationId").map(_.str)
        if (organization.exists(_ != ex.getRequestHeaders.getFirst("x-organization-id"))) Left(403)
        else {
          val path = root.relativize(folder).toString.replace('\\', '/')
          val link =
            if (files(folder).size > 1) s"http://localhost:${ex.getLocalAddress.getPort}/download/$path" else ""
          val classifiers = descriptor.get("classifier").toSeq.flatMap(c => c.arrOpt.map(_.map(_.str)).getOrElse(Seq(c.str)))
          val assetFiles = classifiers.map(
            c =>
              ujson.Obj(
                "classifier"   -> c,
                "packaging"    -> "zip",
                "isGenerated"  -> false,
                "mainFile"     -> descriptor.get("main").map(_.str).getOrElse[String](""),
                "externalLink" -> link,
                "updatedDate"  -> Files.getLastModifiedTime(folder.resolve("exchange.json")).toString
            ))
          Right(ujson.write(ujson.Obj("data" -> ujson.Obj("asset" -> ujson.Obj("files" -> assetFiles)))).getBytes("UTF-8"))
        }
      }

  private def files(folder: Path): Seq[Path] = Files.walk(folder).iterator().asScala.filter(Files.isRegularFile(_)).toSeq

  private def zip(folder: Path): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out   = new ZipOutputStream(bytes)
    files(folder).foreach { f =>
      out.putNextEntry(new ZipEntry(folder.relativize(f).toString.replace('\\', '/')))
      out.write(Files.readAllBytes(f))
    }
    out.close()
    bytes.toByteArray
  }

  private def respond(ex: HttpExchange, result: Either[Int, Array[Byte]]): Unit = {
    val body = result.getOrElse(Array.emptyByteArray)
    ex.sendResponseHeaders(result.left.getOrElse(200), if (body.isEmpty) -1 else body.length)
    ex.getResponseBody.write(body)
    ex.close()
  }
}
