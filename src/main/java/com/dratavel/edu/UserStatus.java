/*
 * Three selection states in declaration order, disabled, unselected and selected, so their
 * ordinals are 0, 1 and 2.
 */
package com.dratavel.edu;

public enum UserStatus
{
	disabled,
	unselected,
	selected
}
