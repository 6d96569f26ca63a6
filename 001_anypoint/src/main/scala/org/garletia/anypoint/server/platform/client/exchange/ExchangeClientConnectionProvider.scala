package org.garletia.anypoint.server.platform.client.exchange

import org.garletia.als.configuration.ClientDirectoryResolver
import org.garletia.anypoint.exchange.client.{PlatformDirectoryResolver, PlatformExchangeClient}
import org.garletia.apb.repository.client.scala.exchange.ExchangeClient

/**
 * Where and as whom the Exchange client connects; a null value leaves its header out.
 */
trait ExchangeClientConnectionProvider {
  def getEndpoint: String
  def getToken: String
  def getOwnerId: String
  def getOrganizationId: String
}

trait PlatformExchangeClientSecrets {
  def getExchangeClient(provider: ExchangeClientConnectionProvider): ExchangeClient = PlatformExchangeClient(provider)

  def getPlatformDirectoryResolver(): ClientDirectoryResolver = PlatformDirectoryResolver()
}
