/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of chat and messages (jobs 43, 84 to 86).
 */
package standin;

class ChatRoutes {

    static void register(StandInServer s) {
    }
}
