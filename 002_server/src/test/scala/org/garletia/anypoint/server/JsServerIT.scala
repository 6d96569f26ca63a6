/*
 * Writes a descriptor with one dependency, launches the linked server with node and sends an
 * initialize request framed by a Content-Length header. It then reads framed messages until
 * projectChanges arrives. The test checks the project fields, and that the dependency, which
 * cannot be fetched, is reported on exchange.json without a range.
 */
package org.garletia.anypoint.server

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.{BufferedInputStream, EOFException, InputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.concurrent.{CompletableFuture, TimeUnit}

// Runs the linked target/js/main.js with node and talks JSON-RPC to it over stdio
class JsServerIT {
  @TempDir var folder: Path = _

  /**
   * Each byte becomes one char, which suits only ASCII header lines. The \r of a CRLF ending is
   * dropped, and end of stream throws instead of looping on -1.
   */
  private def readLine(in: InputStream): String =
    Iterator.continually(in.read()).map(c => if (c < 0) throw new EOFException("server closed stdout") else c.toChar)
      .takeWhile(_ != '\n').mkString.stripSuffix("\r")

  private def receive(in: InputStream): ujson.Value = {
    val headers = Iterator.continually(readLine(in)).takeWhile(_.nonEmpty).toList
    // Headers end at the first empty line. The 15 characters of "content-length:" are dropped, so
    // "Content-Length: 42" gives 42. Without that header, get throws.
    ujson.read(in.readNBytes(headers.find(_.toLowerCase.startsWith("content-length:")).get.drop(15).trim.toInt))
  }

  @Test def initializeSendsProjectChangesAsPlainObjects(): Unit = {
    Files.writeString(folder.resolve("exchange.json"),
      """{"main": "api.raml", "name": "My API", "groupId": "g", "assetId": "api", "version": "1",
        |"descriptorVersion": "1.0.0", "dependencies": [{"groupId": "g", "assetId": "lib", "version": "1"}]}""".stripMargin)
    val node = new ProcessBuilder("node", "target/js/main.js").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // If node never answers, the watchdog kills it after 30 seconds, so receive hits end of stream
    // and throws instead of hanging the test.
    CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS).execute(() => node.destroyForcibly())
    try {
      val uri = "file://" + folder
      val initialize = ujson.Obj("jsonrpc" -> "2.0", "id" -> 1, "method" -> "initialize",
        "params" -> ujson.Obj("capabilities" -> ujson.Obj(), "workspaceFolders" -> ujson.Arr(ujson.Obj("uri" -> uri, "name" -> "p"))))
      val body = ujson.write(initialize).getBytes(UTF_8)
      node.getOutputStream.write(s"Content-Length: ${body.length}\r\n\r\n".getBytes(UTF_8) ++ body)
      node.getOutputStream.flush()
      val in       = new BufferedInputStream(node.getInputStream)
      val messages = Iterator.continually(receive(in))
      // Messages without a method, such as the initialize response, and other notifications are
      // skipped.
      val changes  = messages.find(_.obj.get("method").exists(_.str == "projectChanges")).get("params")
      assertEquals(("My API", "g/api/1", "1.0.0"), (changes("name").str, changes("gav")("path").str, changes("descriptorVersion").str))
      val error = changes("errors")(0).obj
      assertEquals(uri + "/exchange.json", error("uri").str)
      assertTrue(error("message").str.contains("g/lib/1"))
      assertFalse(error.contains("range"))
    } finally node.destroyForcibly()
  }
}
