/*
 * Tests how project configurations are built and sent to the client. A test Exchange holds a
 * library, an extension, a validation profile and an asset that itself depends on the extension.
 * Language servers built through AnypointLanguageServerFactory with a cache folder report each
 * workspace folder's configuration to a client that queues it. The tests cover initialization,
 * descriptor changes, missing assets and suggestions, the notification switch, the size limit,
 * folders without a usable descriptor, the provider's profile and main-file answers, and
 * concurrent indexing.
 */
package org.garletia.anypoint

import amf.core.internal.unsafe.CurrentPlatform
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.amfintegration.amfconfiguration.EmptyProjectConfigurationState
import org.garletia.anypoint.TestExchange._
import org.garletia.anypoint.exchange.client.PlatformExchangeClient
import org.garletia.anypoint.server.platform.client.{AnypointLanguageClient, JvmAnypointLanguageClient}
import org.garletia.anypoint.server.scala.feature.configuration.ProjectConfigurationNotificationClientCapabilities
import org.garletia.anypoint.server.platform.{AnypointClientConnection, AnypointLanguageServerFactory}
import org.garletia.anypoint.server.scala.modules.configuration.{ExchangeConfigurationNotifier, MissingDependencySuggestion, ProjectConfigurationParams}
import org.garletia.anypoint.server.scala.workspace.APBProjectConfigurationProvider
import org.garletia.apb.project.client.scala.model.Gav
import org.garletia.apb.repository.client.scala.exchange.ExchangeRepository
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

import java.nio.file.{Files, Path}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

class ProjectConfigurationTest {
  @TempDir var dir: Path = _
  /**
   * Lazy because dir is injected after construction; AfterEach stops it, so every test ends up
   * starting and stopping one Exchange.
   */
  private lazy val server = start(dir.resolve("exchange"))
  private lazy val cache  = dir.resolve("cache")
  /**
   * Notifications from every server built in a test land here in the order they are sent.
   */
  private val received    = new LinkedBlockingQueue[ProjectConfigurationParams]()

  private def dependency(gav: String, scope: String = "design") = {
    // The gav string must split into exactly three parts on slashes, or the pattern throws
    // MatchError; the scope defaults to design.
    val Array(g, a, v) = gav.split('/')
    s"""{"groupId": "$g", "assetId": "$a", "version": "$v", "scope": "$scope"}"""
  }

  private def descriptor(dependencies: String*) =
    s"""{"main": "api.raml", "name": "My API", "groupId": "g", "assetId": "my-api", "version": "1",
       |"descriptorVersion": "1.0.0", "dependencies": [${dependencies.mkString(",")}]}""".stripMargin

  /**
   * One dependency for each scope: design, extension and validation.
   */
  private val all = Seq(dependency("g/lib/1"), dependency("g/ext/1", "extension"), dependency("g/profile/1", "validation"))

  private def assetDescriptor(gav: String, main: String, name: String, classifier: String, dependencies: String = "") = {
    val Array(g, a, v) = gav.split('/')
    s"""{"main": "$main", "name": "$name", "groupId": "$g", "assetId": "$a", "version": "$v",
       |"classifier": "$classifier", "dependencies": [$dependencies]}""".stripMargin
  }

  @BeforeEach def assets(): Unit = {
    val root = dir.resolve("exchange")
    asset(root, "g/lib/1", assetDescriptor("g/lib/1", "lib.raml", "Lib", "raml-fragment"), "lib.raml" -> "#%RAML 1.0 Library")
    asset(root, "g/ext/1", assetDescriptor("g/ext/1", "dialect.yaml", "Ext", "extension"), "dialect.yaml" -> "#%Dialect 1.0")
    asset(root, "g/profile/1", assetDescriptor("g/profile/1", "profile.yaml", "Profile", "ruleset"),
          "profile.yaml" -> "#%Validation Profile 1.0")
    // uses-ext declares the extension as its own dependency, which the project's descriptor
    // doesn't list in the suggestion test.
    asset(root, "g/uses-ext/1", assetDescriptor("g/uses-ext/1", "u.raml", "U", "raml", dependency("g/ext/1", "extension")),
          "u.raml" -> "")
  }

  @AfterEach def stop(): Unit = server.stop(0)

  private def folder(name: String, files: (String, String)*): String = "file://" + write(dir.resolve(name), files: _*)

  /**
   * The connected client only queues what it is sent, so tests read notifications from received.
   */
  private def connection() = {
    val connection = AnypointClientConnection[Any]()
    connection.connectAnypoint(new AnypointLanguageClient {
      override def notifyChanges(params: ProjectConfigurationParams): Unit = received.add(params)
    })
    connection
  }

  /**
   * A given maxSize selects the four-argument factory; otherwise the three-argument one is used.
   */
  private def languageServer(maxSize: Option[Int] = None): LanguageServer = {
    val connection = this.connection()
    val factory = maxSize
      .map(AnypointLanguageServerFactory(connection, cache.toString, provider(server), _))
      .getOrElse(AnypointLanguageServerFactory(connection, cache.toString, provider(server)))
    factory.withAnypointClientNotifier(connection).build()
  }

  /**
   * Returns null if nothing arrives within 30 seconds.
   */
  private def next(): ProjectConfigurationParams = received.poll(30, TimeUnit.SECONDS)

  @Test def initializeNotifiesTheProjectAndCachesItsDependencies(): Unit = {
    val project = folder("project", "exchange.json" -> descriptor(all: _*))
    await(languageServer().initialize(Seq(project)))
    val params = next()
    assertEquals(("api.raml", project, "My API", Gav("g", "my-api", "1"), "1.0.0"),
                 (params.mainPath, params.folder, params.name, params.gav, params.descriptorVersion))
    assertEquals(Set(("lib.raml", "design", "Lib", "g/lib/1"), ("dialect.yaml", "extension", "Ext", "g/ext/1"),
                     ("profile.yaml", "validation", "Profile", "g/profile/1")),
                 params.dependencies.map(d => (d.file, d.scope, d.name, d.gav.path())))
    assertEquals((Nil, Nil), (params.errors, params.suggestions))
    // The profile file in the cache shows that dependencies were downloaded into
    // group/asset/version folders; the poll without timeout then shows that only one notification
    // was sent.
    assertTrue(Files.isRegularFile(cache.resolve("g/profile/1/profile.yaml")))
    assertNull(received.poll())
  }

  @Test def changedDescriptorNotifiesAgain(): Unit = {
    val project = folder("project", "exchange.json" -> descriptor(dependency("g/lib/1")))
    val ls      = languageServer()
    await(ls.initialize(Seq(project)))
    assertEquals(1, next().dependencies.size)
    // didChange on exchange.json rebuilds the configuration from the editor's text and notifies
    // again, now with all three dependencies.
    ls.textDocumentSync.didChange(project + "/exchange.json", descriptor(all: _*))
    assertEquals(Set("g/lib/1", "g/ext/1", "g/profile/1"), next().dependencies.map(_.gav.path()))
  }

  @Test def missingAssetIsAnErrorAndAnUnlistedExtensionASuggestion(): Unit = {
    val project = folder("project", "exchange.json" -> descriptor(dependency("g/missing/1"), dependency("g/uses-ext/1")))
    await(languageServer().initialize(Seq(project)))
    val params = next()
    // The missing asset is reported against the descriptor's uri, and its message names the gav
    // path.
    assertEquals(List(Some(project + "/exchange.json")), params.errors.map(_.uri))
    assertTrue(params.errors.head.message.contains("g/missing/1"))
    // The extension that uses-ext needs, absent from the project's dependencies, is suggested with
    // extension scope.
    assertEquals(List(MissingDependencySuggestion(Gav("g", "ext", "1"), "extension")), params.suggestions)
    // toJson uses no client, so null is enough here; the suggestion's textEdit comes out as an
    // empty list.
    val json = new JvmAnypointLanguageClient(null).toJson(params).get("suggestions").asInstanceOf[java.util.List[java.util.Map[String, AnyRef]]]
    assertEquals(java.util.List.of(), json.get(0).get("textEdit"))
  }

  @Test def clientThatDisabledNotificationsGetsNone(): Unit = {
    val notifier = new ExchangeConfigurationNotifier(connection())
    // A false enabled flag keeps onNewAst from notifying until a true one is applied; afterwards
    // the same call notifies.
    notifier.applyConfig(Some(ProjectConfigurationNotificationClientCapabilities(false)))
    await(notifier.onNewAst(new EmptyProjectConfigurationState("file:///p"), ""))
    assertNull(received.poll())
    notifier.applyConfig(Some(ProjectConfigurationNotificationClientCapabilities(true)))
    await(notifier.onNewAst(new EmptyProjectConfigurationState("file:///p"), ""))
    assertNotNull(received.poll())
  }

  @Test def dependencyPastTheMaxSizeIsAnError(): Unit = {
    val project = folder("project", "exchange.json" -> descriptor(dependency("g/lib/1")))
    // A max size of 10 rejects the library asset, which then shows up as a single error instead of
    // as a dependency.
    await(languageServer(Some(10)).initialize(Seq(project)))
    val params = next()
    assertEquals((Set.empty, 1), (params.dependencies, params.errors.size))
  }

  @Test def folderWithoutUsableDescriptorHasNoConfiguration(): Unit = {
    // One folder has no descriptor and the other has one that isn't JSON; neither produces a
    // notification.
    val folders = Seq(folder("none", "api.raml" -> ""), folder("invalid", "exchange.json" -> "{ not json"))
    await(languageServer().initialize(folders))
    assertNull(received.poll())
    // A null fetcher and no cache are enough for main-file lookups, and both folders answer the
    // empty string.
    val projects = new APBProjectConfigurationProvider(null, CurrentPlatform.loaders(), None, None)
    folders.foreach(f => assertEquals("", await(projects.getMainFile(f).get)))
  }

  @Test def providerAnswersProfilesAndMainFile(): Unit = {
    val project  = folder("project", "exchange.json" -> descriptor(all: _*))
    val fetcher  = ExchangeRepository.withFsCache(PlatformExchangeClient(provider(server)), cache.toString)
    val projects = new APBProjectConfigurationProvider(fetcher, CurrentPlatform.loaders(), Some(cache.toString), None)
    // Profile paths point under exchange_modules rather than the cache, and carry the file's
    // content.
    val profile  = await(projects.getProfiles(project + "/")).head
    assertEquals(("exchange_modules/g/profile/1/profile.yaml", "#%Validation Profile 1.0"), (profile.path, profile.content))
    assertEquals("api.raml", await(projects.getMainFile(project).get))
    // Only the one folder asked about has been indexed.
    assertEquals(1, projects.index.size)
  }

  @Test def descriptorsHandledOnSeveralThreadsAreAllIndexed(): Unit = {
    val projects = new APBProjectConfigurationProvider(null, CurrentPlatform.loaders(), None, None)
    // Four threads each add 1000 distinct folders; 4000 entries show that no concurrent insert was
    // lost.
    val threads  = (1 to 4).map(t => new Thread(() => (1 to 1000).foreach(i => projects.handleDescriptor(s"f$t-$i", "{}"))))
    threads.foreach(_.start())
    threads.foreach(_.join())
    assertEquals(4000, projects.index.size)
  }
}
