/*
 * Serializable payload type with no fields, so it carries no data of its own.
 */
package com.bratetix.onetwo.pojo.shop.wawa;

import java.io.Serializable;

public class GoPayData implements Serializable
{
}
