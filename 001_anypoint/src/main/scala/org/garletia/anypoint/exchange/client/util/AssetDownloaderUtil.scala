/*
 * Downloads an asset's bytes with an asynchronous JDK HTTP GET and turns the Java future into a
 * Scala future, whose status check runs on the global execution context.
 */
package org.garletia.anypoint.exchange.client.util

import org.garletia.anypoint.exchange.client.exception.ExchangeUnexpectedException

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.jdk.FutureConverters._

class AssetDownloaderUtil {
  /**
   * One client serves every download of this instance; NORMAL follows redirects except from HTTPS
   * to HTTP.
   */
  private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

  /**
   * Plain GET of the asset's link; an answer other than 2xx fails the future.
   */
  def downloadAsset(url: String): Future[Array[Byte]] =
    client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).asScala.map {
      response =>
        // Integer division keeps only the hundreds digit: 200 through 299 give 2, while 404 gives
        // 4 and fails.
        if (response.statusCode() / 100 == 2) response.body()
        else throw new ExchangeUnexpectedException(s"Downloading $url answered ${response.statusCode()}")
    }
}
