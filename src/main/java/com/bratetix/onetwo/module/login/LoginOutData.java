/*
 * An empty serializable type that holds no data; only its type carries meaning.
 */
package com.bratetix.onetwo.module.login;

import java.io.Serializable;

public class LoginOutData implements Serializable {
}
