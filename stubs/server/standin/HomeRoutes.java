/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of the home lists and the other shells (jobs 11 to 18).
 */
package standin;

class HomeRoutes {

    static void register(StandInServer s) {
    }
}
