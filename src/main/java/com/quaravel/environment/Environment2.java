/*
 * Server environments. The value none means detection has not yet chosen one.
 */
package com.quaravel.environment;

enum Environment2 {
	none,
	Production,
	Sandbox,
	Developer
}
