/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of watching a live room (jobs 19 to 33).
 */
package standin;

class RoomRoutes {

    static void register(StandInServer s) {
    }
}
