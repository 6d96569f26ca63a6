/*
 * Holds the classifier strings for a ruleset and a light ruleset.
 */
package org.garletia.anypoint.exchange.client.model

object Classifiers {
  final val RULESET                      = "ruleset"
  final val LIGHT_RULESET                = "light-ruleset"
}
