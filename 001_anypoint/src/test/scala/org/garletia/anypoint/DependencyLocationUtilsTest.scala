/*
 * Checks the mapping between workspace exchange_modules paths and the cache folder, both in
 * DependencyLocationUtils and in the PathTweaks hooks that a factory's cache path sets. It also
 * checks that directory listing releases its file handles.
 */
package org.garletia.anypoint

import org.garletia.anypoint.exchange.client.PlatformDirectoryResolver
import org.garletia.anypoint.server.platform.AnypointClientConnection
import org.garletia.anypoint.server.scala.LanguageServerFactory
import org.garletia.anypoint.server.scala.workspace.DependencyLocationUtils._
import org.garletia.exceptions.PathTweaks
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DependencyLocationUtilsTest {
  @Test def exchangeModulesPathsMapToTheCacheAndBack(): Unit = {
    val cache = Some("/cache")
    // Everything after the last exchange_modules segment goes under the cache; a path without that
    // segment stays unchanged, and with no cache the result is None.
    assertEquals(Some("/cache/g/a/v/x.raml"), getFixedLocationPath("/ws/exchange_modules/exchange_modules/g/a/v/x.raml", cache))
    assertEquals(Some("/ws/api.raml"), getFixedLocationPath("/ws/api.raml", cache))
    assertEquals(None, getFixedLocationPath("/ws/exchange_modules/g", None))
    // The cache prefix is replaced by exchange_modules, with or without a leading slash; a cache
    // name containing +, ( and ) still matches literally.
    assertEquals(Some("/exchange_modules/g/x"), setFixedLocationPath("/cache/g/x", cache))
    assertEquals(Some("exchange_modules/g/x"), setFixedLocationPath("cache/g/x", Some("cache")))
    assertEquals(Some("/exchange_modules/g"), setFixedLocationPath("/c+(1)/g", Some("/c+(1)")))
  }

  @Test def pathTweaksFollowTheFactoryCachePath(): Unit = {
    val factory = new LanguageServerFactory(AnypointClientConnection[Any](), null)
    // tweak leaves exchange_modules paths unchanged until withCachePath is called on a factory.
    assertEquals("file:///ws/exchange_modules/g/x", PathTweaks.tweak("file:///ws/exchange_modules/g/x"))
    factory.withCachePath("/cache")
    assertEquals("file:///cache/g/a/v/x", PathTweaks.tweak("file:///ws/exchange_modules/g/a/v/x"))
    assertEquals("file:///exchange_modules/g/a/v/x", PathTweaks.untweak("file:///cache/g/a/v/x"))
    assertEquals("file:///ws/api.raml", PathTweaks.tweak("file:///ws/api.raml"))
  }

  @Test def readDirClosesEachListing(): Unit = {
    // Counts this process's open file descriptors through /proc, which exists on Linux.
    def open() = new java.io.File("/proc/self/fd").list().length
    val before = open()
    (1 to 100).foreach(_ => assertTrue(PlatformDirectoryResolver().readDir("src").get().contains("main")))
    // If each of the 100 listings leaked a handle, the count would exceed this margin of 50.
    assertTrue(open() < before + 50)
  }
}
