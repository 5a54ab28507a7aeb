/*
 * Stand-in for the host platform's class: the user logged in on a unit.
 */
package de.proveo.wwt.datamodel.use

class UseCache {
	Long useUserId
}
