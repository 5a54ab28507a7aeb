/*
 * Stand-in for the host platform's class: a notification stored for a unit.
 */
package de.proveo.wwt.datamodel.notify

class NotifyCache {
	Long createTime
}
