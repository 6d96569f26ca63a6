/*
 * End-to-end test of the launched server. A local Exchange serves one library asset, and a socket
 * pair links an lsp4j client to AnypointServerMain.launch. The test checks initialization, the
 * projectChanges notification, the three custom descriptor requests and completion under
 * exchange_modules. The client-side interfaces mirror the server's: projectChanges arrives as a
 * Gson JsonObject and is queued, and the remote server interface delegates to the custom
 * text-document service.
 */
package org.garletia.anypoint

import com.google.gson.JsonObject
import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.{JsonDelegate, JsonNotification}
import org.garletia.anypoint.TestExchange._
import org.garletia.anypoint.server.features.descriptor.DependencyModel
import org.garletia.anypoint.server.features.descriptor.modify.DescriptorRequest
import org.garletia.anypoint.server.{AnypointCustomTextDocumentService, AnypointServerMain}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.net.{ServerSocket, Socket}
import java.nio.file.Path
import java.util.concurrent.{ExecutionException, LinkedBlockingQueue, TimeUnit}
import scala.jdk.CollectionConverters._

class ProjectChangesClient {
  /**
   * Notifications arrive on lsp4j's reader thread, and the blocking queue lets the test thread
   * wait for them with a timeout.
   */
  val received = new LinkedBlockingQueue[JsonObject]()

  @JsonNotification("projectChanges")
  def projectChanges(params: JsonObject): Unit = received.add(params)
}

trait AnypointRemoteServer extends services.LanguageServer {
  @JsonDelegate def getAnypointTextDocumentService: AnypointCustomTextDocumentService
}

class AnypointServerMainTest {
  @TempDir var dir: Path = _

  @Test def startedServerServesTheProjectOverLsp(): Unit = {
    val exchange = start(write(dir.resolve("exchange")))
    asset(dir.resolve("exchange"), "g/lib/1",
          """{"main": "lib.raml", "name": "Lib", "groupId": "g", "assetId": "lib", "version": "1", "classifier": "raml"}""",
          "lib.raml" -> "#%RAML 1.0 Library")
    val descriptor = """{"main": "api.raml", "name": "My API", "dependencies": [{"groupId": "g", "assetId": "lib", "version": "1"}]}"""
    val project    = "file://" + write(dir.resolve("project"), "exchange.json" -> descriptor)
    // Port 0 lets the system pick a free port; the client socket connects first, and accept then
    // returns the server end of that same connection.
    val listener = new ServerSocket(0)
    val socket   = new Socket("localhost", listener.getLocalPort)
    val accepted = listener.accept()
    // Only five arguments, so no max size is passed; the cache folder lies under the temporary
    // folder.
    val args = Array(provider(exchange).getEndpoint, token, "owner", "org", dir.resolve("cache").toString)
    AnypointServerMain.launch(args, accepted.getInputStream, accepted.getOutputStream).startListening()
    val client   = new ProjectChangesClient
    val launcher = Launcher.createLauncher(client, classOf[AnypointRemoteServer], socket.getInputStream, socket.getOutputStream)
    launcher.startListening()
    val server = launcher.getRemoteProxy
    val init   = new InitializeParams()
    init.setWorkspaceFolders(List(new WorkspaceFolder(project, "project")).asJava)
    // A completion provider in the capabilities shows that initialize reached the built server.
    assertNotNull(server.initialize(init).get(30, TimeUnit.SECONDS).getCapabilities.getCompletionProvider)

    // The notification comes without any further request; poll gives null after 30 seconds, which
    // would make the next line throw.
    val changes = client.received.poll(30, TimeUnit.SECONDS)
    assertEquals("My API", changes.get("name").getAsString)
    assertEquals("g/lib/1", changes.getAsJsonArray("dependencies").get(0).getAsJsonObject.getAsJsonObject("gav").get("path").getAsString)

    val custom = server.getAnypointTextDocumentService
    val api    = new TextDocumentIdentifier(project + "/api.raml")
    assertEquals(descriptor, custom.getDescriptor(api).get(30, TimeUnit.SECONDS))
    // The descriptor names no scope for the dependency, yet it comes back as design.
    assertEquals(List(DependencyModel("g", "lib", "1", "design")), custom.getDependencyModel(api).get(30, TimeUnit.SECONDS).asScala)
    // The edit targets exchange.json of the project holding api.raml, whose whole text becomes {}.
    val edit = custom.setDescriptor(DescriptorRequest(api.getUri, "{}")).get(30, TimeUnit.SECONDS).getChanges.asScala
    assertEquals(List(s"$project/exchange.json" -> "{}"), edit.toList.map { case (uri, edits) => uri -> edits.get(0).getNewText })
    // A uri outside every workspace folder fails the future, and get wraps that failure in
    // ExecutionException.
    assertThrows(classOf[ExecutionException],
                 () => custom.getDescriptor(new TextDocumentIdentifier("file:///elsewhere/api.raml")).get(30, TimeUnit.SECONDS))

    // completion under exchange_modules/ lists the cache
    def complete(line: String) = {
      // Each call opens api.raml with just the given line and asks for completion at its end.
      server.getTextDocumentService.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(api.getUri, "raml", 1, line)))
      val items = server.getTextDocumentService.completion(new CompletionParams(api, new Position(0, line.length))).get(30, TimeUnit.SECONDS)
      items.getLeft.asScala.map(_.getLabel).toList
    }
    // exchange_modules/ lists the cache root, that is group g, and exchange_modules/g/ lists its
    // asset; an unknown group and a prefix outside exchange_modules give nothing.
    assertEquals(List("g"), complete("uses: exchange_modules/"))
    assertEquals(List("lib"), complete("uses: exchange_modules/g/"))
    assertEquals(Nil, complete("uses: exchange_modules/none/"))
    assertEquals(Nil, complete("uses: other/"))
    socket.close()
    exchange.stop(0)
  }
}
