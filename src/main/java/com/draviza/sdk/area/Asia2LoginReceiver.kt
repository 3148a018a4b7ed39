package com.draviza.sdk.area

import com.draviza.sdk.user.Asia2LoginActivity

/** Login results for the Asia login screen, whose login modes include Naver. */
class Asia2LoginReceiver(activity: Asia2LoginActivity) : Tw2LoginReceiver(activity)
