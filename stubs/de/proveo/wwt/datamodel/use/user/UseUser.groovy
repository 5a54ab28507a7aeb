/*
 * Stand-in for the host platform's class: a user and the key that identifies the user.
 */
package de.proveo.wwt.datamodel.use.user

class UseUser {
	Long id
	String keyId
}
