/*
 * Fetches asset metadata and asset bytes from an Exchange HTTP endpoint as Futures on the global
 * execution context. Both public calls start in fetchMetadata, which sends a GET to the provider's
 * endpoint plus the request's GAV path, with optional auth, owner and organization headers. It
 * then picks one file from the returned file list by classifier and packaging. getAsset then
 * downloads that file's external link and pairs the bytes with the metadata. HTTP 401, 400 and 403
 * become Exchange-specific exceptions, and a missing file becomes a not-found exception.
 */
package org.garletia.anypoint.exchange.client

import java.net.UnknownHostException

import org.garletia.als.logger.Logger
import org.garletia.anypoint.exchange.client.exception._
import org.garletia.anypoint.exchange.client.model.{Classifiers, ExchangeFile, ExchangeMetadataResponse => ExchangeMetadataResponseModel}
import org.garletia.anypoint.exchange.client.util.AssetDownloaderUtil
import org.garletia.anypoint.server.platform.client.exchange.ExchangeClientConnectionProvider
import org.garletia.apb.repository.client.common.exchange.{ExchangeAssetResponse, ExchangeMetadataResponse, ExchangeRequestData}
import org.garletia.apb.repository.client.scala.exchange
import org.garletia.lsp.feature.telemetry.MessageTypes._
import org.springframework.http._
import org.springframework.web.client.{HttpClientErrorException, RestTemplate}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class JvmExchangeClientImpl(provider: ExchangeClientConnectionProvider) extends exchange.ExchangeClient {

  private val jvmExchangeClient = "JvmExchangeClient"
  protected val restTemplate = new RestTemplate
  protected val assetDownloaderUtil = new AssetDownloaderUtil

  /**
   * Timed through Logger.timeProcess with begin and end telemetry message types, tagged by the GAV
   * path.
   */
  override def getMetadata(data: ExchangeRequestData): Future[ExchangeMetadataResponse] = Logger.timeProcess("Start getMetada in JvmExchangeClient", BEGIN_GET_METADATA, END_GET_METADATA, s"$jvmExchangeClient:getMetadata", data.payload.gav().path()){
    fetchMetadata(data).map(fillExchangeMetadataResponse)
  }

  override def getAsset(data: ExchangeRequestData): Future[ExchangeAssetResponse] = Logger.timeProcess("Start getAsset in JvmExchangeClient", BEGIN_GET_ASSET, END_GET_ASSET, s"$jvmExchangeClient:getAsset", data.payload.gav().path()){
    getAssetFunction(data)
  }

  /**
   * Metadata is fetched first, then the download runs. An UnknownHostException from the download
   * is logged and rethrown as ExchangeUnexpectedException. Any other download Exception is logged
   * and rethrown unchanged. Metadata failures pass through without being logged here.
   */
  private def getAssetFunction(data: ExchangeRequestData) = {
    fetchMetadata(data)
      .flatMap(metadata =>
        fetchFile(metadata.getExternalLink)
          .recoverWith({
            case error: UnknownHostException =>
              Logger.error(s"Error getting Asset: ${error.getMessage}", jvmExchangeClient, "getAssetFunction")
              throw new ExchangeUnexpectedException(error.getMessage)
            case error: Exception =>
              Logger.error(s"Error getting Asset: ${error.getMessage}", jvmExchangeClient, "getAssetFunction")
              throw error
          })
          .map(response => ExchangeAssetResponse(
            fillExchangeMetadataResponse(metadata),
            response
          )))
  }

  private def fillExchangeMetadataResponse(value: ExchangeFile) = {
    ExchangeMetadataResponse(value.getUpdatedDate, value.getPackaging, value.getClassifier)
  }

  /**
   * Selection order is an exact predicate match first, then the fallback. A null file list or no
   * match throws inside map, so the returned Future fails with ExchangeNotFoundException.
   */
  private def fetchMetadata(data: ExchangeRequestData): Future[ExchangeFile] = {
    fetch(generateEndpointUrl(data))
      .map(response => Option(response.getData.getAsset.getFiles)
        .flatMap(files => files
          .find(predicate(_, Option(data.payload.classifier()).map(transformClassifier), data.payload.packaging()))
          // no exact match: fall back to the default file when no classifier nor packaging was requested
          .orElse(files.find(fallbackPredicate(data, _))))
        .getOrElse({
          Logger.error("Error fetching Metadata, Metadata item not found", jvmExchangeClient, "fetchMetadata")
          throw new ExchangeNotFoundException("Metadata item not found")
        })
      )
  }

  /**
   * Only the ruleset classifier is rewritten, to the light ruleset classifier; every other value
   * passes through as is.
   */
  private def transformClassifier(classifier: String) = classifier match {
    case Classifiers.RULESET => Classifiers.LIGHT_RULESET
    case _ => classifier
  }

  private def generateEndpointUrl(data: ExchangeRequestData) = {
    s"${provider.getEndpoint}${data.payload.gav().path()}"
  }

  /**
   * Applies only when neither classifier nor packaging was requested (null or empty). Unlike
   * predicate's default branch, it does not require a main file.
   */
  private def fallbackPredicate(data: ExchangeRequestData, file: ExchangeFile) =
    !data.payload.classifier().nonEmptyNorNull && !data.payload.packaging().nonEmptyNorNull && default(file)

  /**
   * An exact match needs both a non-empty classifier and a non-empty packaging, compared
   * case-insensitively. For example, classifier "x" with null packaging takes the else branch.
   * That branch accepts any default file that has a main file.
   */
  def predicate(exchangeFile: ExchangeFile, classifier: Option[String], packaging: String): Boolean = {
    if(classifier.exists(_.nonEmpty) && packaging.nonEmptyNorNull) {
      classifier.exists(_.equalsIgnoreCase(exchangeFile.getClassifier)) && packaging.equalsIgnoreCase(exchangeFile.getPackaging)
    } else {
      default(exchangeFile) && exchangeFile.getMainFile.nonEmptyNorNull
    }
  }

  private def default(exchangeFile: ExchangeFile) = {
    // A default file is one that is not generated and whose classifier does not start with "fat-".
    !exchangeFile.getGenerated && !exchangeFile.getClassifier.startsWith("fat-")
  }

  /**
   * Adds nonEmptyNorNull to String, where null counts as empty.
   */
  implicit sealed class StringOps(s: String) {
    def nonEmptyNorNull(): Boolean = Option(s).exists(_.nonEmpty)
  }

  /**
   * Only 401, 400 and 403 client errors are remapped. Other statuses and network errors fail the
   * Future with the original exception.
   */
  private def fetch(endpoint: String): Future[ExchangeMetadataResponseModel] = {
    val entity = new HttpEntity[Array[Byte]](getHeaders)

    Future {
      restTemplate.exchange(endpoint, HttpMethod.GET, entity, classOf[ExchangeMetadataResponseModel]).getBody
    } recoverWith {
      case error: HttpClientErrorException if isHttpStatusCode(HttpStatus.UNAUTHORIZED, error) =>
        Logger.error(s"Error on request to Exchange: ${error.getMessage}", jvmExchangeClient, "fetch")
        throw new ExchangeUnauthorizedException(error.getMessage)
      case error: HttpClientErrorException if isHttpStatusCode(HttpStatus.BAD_REQUEST, error) =>
        Logger.error(s"Error on request to Exchange: ${error.getMessage}", jvmExchangeClient, "fetch")
        throw new ExchangeBadRequestException(error.getMessage)
      case error: HttpClientErrorException if isHttpStatusCode(HttpStatus.FORBIDDEN, error) =>
        Logger.error(s"Error on request to Exchange: ${error.getMessage}", jvmExchangeClient, "fetch")
        throw new ExchangeForbiddenException(error.getMessage)
    }
  }

  /**
   * Compares numeric status values, not enum identity.
   */
  private def isHttpStatusCode(code: HttpStatus, e: HttpClientErrorException) = code.value() == e.getStatusCode.value()

  /**
   * Each header is added only when the provider returns a non-null value.
   */
  private def getHeaders = {
    val headers = new HttpHeaders
    Option(provider.getToken).foreach(headers.add(HttpHeaders.AUTHORIZATION, _))
    Option(provider.getOwnerId).foreach(headers.add("x-owner-id", _))
    Option(provider.getOrganizationId).foreach(headers.add("x-organization-id", _))
    headers
  }

  /**
   * A null or empty URL yields a failed Future with ExchangeBadRequestException, and no download
   * is attempted.
   */
  private def fetchFile(fileUrl: String): Future[Array[Byte]] = {
    if(fileUrl.nonEmptyNorNull) {
      assetDownloaderUtil.downloadAsset(fileUrl)
    } else {
      Logger.error("Asset URL is empty", jvmExchangeClient, "fetchFile")
      Future.failed(new ExchangeBadRequestException("Asset URL is empty"))
    }
  }
}

/**
 * Factory that returns the JVM client typed as the shared ExchangeClient interface.
 */
object PlatformExchangeClient {
  def apply(provider: ExchangeClientConnectionProvider): exchange.ExchangeClient = new JvmExchangeClientImpl(provider)
}
