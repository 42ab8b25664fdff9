/*
 * An empty serializable event that LoginActivity posts on EventBus after a login.
 */
package com.bratetix.onetwo.module.login;

import java.io.Serializable;

public class LoginSuccessData implements Serializable {
}
