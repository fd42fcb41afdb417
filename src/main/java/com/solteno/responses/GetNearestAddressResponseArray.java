package com.solteno.responses;

import com.solteno.model.GetNearestAddressByNameResponseArray;

/**
 * Nearest addresses to a position: the same records as the search by name, so the same parser.
 */
public class GetNearestAddressResponseArray extends GetNearestAddressByNameResponseArray
{
}
