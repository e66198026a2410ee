// Stand-in for the recording engine's volume filter (see client.RecorderClient): no audio here.
package renbevan.huayuan.com.bipai.filter.softaudiofilter;

public class SetVolumeAudioFilter {
}
