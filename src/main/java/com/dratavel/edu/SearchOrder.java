/*
 * Declares two constants, LOADFROMASSETS and CHECKCACHEFIRST, with no fields or behaviour of their
 * own.
 */
package com.dratavel.edu;

public enum SearchOrder
{
    LOADFROMASSETS
  , CHECKCACHEFIRST

}
