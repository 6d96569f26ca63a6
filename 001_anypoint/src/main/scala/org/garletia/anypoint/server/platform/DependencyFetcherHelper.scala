/*
 * Wraps a dependency fetcher so that accepts passes straight through while each fetched resource
 * loader is wrapped in a MaxSizeResourceLoader.
 */
package org.garletia.anypoint.server.platform

import amf.core.client.scala.resource.ResourceLoader
import org.garletia.als.configuration.{MaxSizeCounter, MaxSizeResourceLoader}
import org.garletia.apb.project.client.scala.environment.DependencyFetcher

object DependencyFetcherHelper {

  def wrapFetcher(delegate: DependencyFetcher, maxSize: MaxSizeCounter): DependencyFetcher = new DependencyFetcher {
    override def accepts(groupId: String, assetId: String, version: String): Boolean =
      delegate.accepts(groupId, assetId, version)

    // Each fetch builds a new wrapper, but every wrapper gets the same maxSize counter.
    override def fetch(groupId: String, assetId: String, version: String): ResourceLoader =
      new MaxSizeResourceLoader(delegate.fetch(groupId, assetId, version), maxSize)
  }
}
