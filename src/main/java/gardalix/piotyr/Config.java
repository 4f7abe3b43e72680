/*
 * Jackson-mapped settings: the bot token and a jar version to delete at the next start.
 */
package gardalix.piotyr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Config {
    public String token;
    public String versionToDelete;
}
