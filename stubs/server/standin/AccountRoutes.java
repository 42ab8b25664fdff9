/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of login, registration, passwords and settings (jobs 4 to 8, 93).
 */
package standin;

class AccountRoutes {

    static void register(StandInServer s) {
    }
}
