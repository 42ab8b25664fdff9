/*
 * Payload-free event posted through EventBus to signal that the agent list finished loading.
 */
package com.bratetix.onetwo.module.identity.agent;

import java.io.Serializable;

public class AgentListData implements Serializable {
}
