/*
 * Passes an expand result for one AudioItem back to its activity, and on error stores the message
 * for only two error codes.
 */
package com.brilaRia.hamidelkasri;

final class ExpandResultCallback
  implements ExpandRequest.ResultCallback
{
  final AudioPlayerActivity owner;
  final AudioItem   item;

  ExpandResultCallback(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.owner = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }



  @Override
  public final void onResult(ExpandResult paramExpandResult)
  {
    this.owner.handleExpandResult(item, paramExpandResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Messages for any other error code are dropped, and lastErrorMessage keeps its previous
    // value.
    if ((paramInt == ExpandRequest.ERROR_EMPTY) || (paramInt == ExpandRequest.ERROR_READ)) {
      this.owner.lastErrorMessage = paramString;
    }
  }
}
