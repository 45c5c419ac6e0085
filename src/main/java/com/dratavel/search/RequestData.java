package com.dratavel.search;

/**
 * RequestData
 * The current search request, held by Dratavel.
 */
public class RequestData
{
}
