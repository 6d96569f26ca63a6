/*
 * Runs the platform Exchange client against a test Exchange served from the temporary folder, with
 * five assets laid out before each test. It checks how metadata is chosen by classifier and
 * packaging, the asset zip, and how refusals map to the Exchange exception types. The server is
 * lazy, so it starts on first use after root has been injected, and AfterEach stops it.
 */
package org.garletia.anypoint

import org.garletia.anypoint.TestExchange._
import org.garletia.anypoint.exchange.client.PlatformExchangeClient
import org.garletia.anypoint.exchange.client.exception._
import org.garletia.apb.project.client.scala.model.Gav
import org.garletia.apb.repository.client.common.exchange.{ExchangeRequestData, ExchangeRequestPayload}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.zip.ZipInputStream

class ExchangeClientTest {
  @TempDir var root: Path = _
  private lazy val server = start(root)

  @BeforeEach def assets(): Unit = {
    // api lists two classifiers, fat has only fat-raml, private belongs to organization org, and
    // empty has no file beyond its descriptor.
    asset(root, "g/api/1", """{"main": "api.raml", "classifier": ["fat-raml", "raml"]}""", "api.raml" -> "#%RAML 1.0")
    asset(root, "g/rules/1", """{"main": "rules.yaml", "classifier": "light-ruleset"}""", "rules.yaml" -> "rules")
    asset(root, "g/fat/1", """{"main": "api.raml", "classifier": "fat-raml"}""", "api.raml" -> "")
    asset(root, "g/private/1", """{"main": "a.raml", "classifier": "raml", "organizationId": "org"}""", "a.raml" -> "")
    asset(root, "g/empty/1", """{"main": "api.raml", "classifier": "raml"}""")
  }

  @AfterEach def stop(): Unit = server.stop(0)

  /**
   * Null means no classifier or packaging was asked for.
   */
  private def request(gav: Gav, classifier: String = null, packaging: String = null) =
    ExchangeRequestData(new ExchangeRequestPayload(gav, classifier, packaging))

  private lazy val client = PlatformExchangeClient(provider(server))

  @Test def metadataIsThatOfTheFileTheRulesChoose(): Unit = {
    val default = await(client.getMetadata(request(Gav("g", "api", "1"))))
    // With nothing asked, raml and zip are chosen even though fat-raml is listed first.
    assertEquals(("raml", "zip"), (default.classifier, default.packaging))
    assertNotNull(default.updatedDate)
    assertEquals("fat-raml", await(client.getMetadata(request(Gav("g", "api", "1"), "fat-raml", "zip"))).classifier)
    // A ruleset request is answered with the light-ruleset file.
    assertEquals("light-ruleset", await(client.getMetadata(request(Gav("g", "rules", "1"), "ruleset", "zip"))).classifier)
    // An asset with only fat-raml has nothing for a default request, so it is not found; asking
    // api for oas fails the same way.
    assertThrows(classOf[ExchangeNotFoundException], () => await(client.getMetadata(request(Gav("g", "fat", "1")))))
    assertThrows(classOf[ExchangeNotFoundException],
                 () => await(client.getMetadata(request(Gav("g", "api", "1"), "oas", "zip"))))
  }

  @Test def assetIsTheZipOfTheAssetFiles(): Unit = {
    val zip     = new ZipInputStream(new ByteArrayInputStream(await(client.getAsset(request(Gav("g", "api", "1")))).content))
    val entries = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(_.getName).toSet
    assertEquals(Set("exchange.json", "api.raml"), entries)
    // An asset with no files gives a bad request instead of an empty zip.
    assertThrows(classOf[ExchangeBadRequestException], () => await(client.getAsset(request(Gav("g", "empty", "1")))))
  }

  @Test def refusalsBecomeExchangeExceptions(): Unit = {
    val wrongToken = PlatformExchangeClient(provider(server, tokenSent = "other"))
    // A different token is unauthorized; the private asset is readable with organization org but
    // forbidden to another, and an empty version is a bad request.
    assertThrows(classOf[ExchangeUnauthorizedException], () => await(wrongToken.getMetadata(request(Gav("g", "api", "1")))))
    assertEquals("raml", await(client.getMetadata(request(Gav("g", "private", "1")))).classifier)
    val otherOrg = PlatformExchangeClient(provider(server, org = "other"))
    assertThrows(classOf[ExchangeForbiddenException], () => await(otherOrg.getMetadata(request(Gav("g", "private", "1")))))
    assertThrows(classOf[ExchangeBadRequestException], () => await(client.getMetadata(request(Gav("g", "api", "")))))
  }
}
