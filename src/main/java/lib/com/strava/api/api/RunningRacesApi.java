package lib.com.strava.api.api;

import ja.f_2;
import ja.s_2;
import ja.t_2;

import java.util.List;

import lib.com.strava.api.model.RunningRace;

import retrofit2.b_2;

/**
 * The "id" name on the parameter of getRunningRaceById matches the {id} placeholder in its path.
 * Renaming one without the other breaks the link.
 */
public interface RunningRacesApi {

    /**
     * getRunningRaceById
     * Returns a running race given its unique identifier.
     * @param id The identifier of the running race.
     * @return Call&lt;RunningRace&gt;
     */
    @f_2("running_races/{id}")
    b_2<RunningRace> getRunningRaceById(@s_2("id") Long id);

    /**
     * getRunningRaces
     * Returns running races taking place in the specified year.
     * @param year The year of the races.
     * @return Call&lt;List&lt;RunningRace&gt;&gt;
     */
    @f_2("running_races")
    b_2<List<RunningRace>> getRunningRaces(@t_2("year") Integer year);
}
