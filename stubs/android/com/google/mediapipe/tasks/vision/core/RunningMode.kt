/* Stand-in for MediaPipe's running modes: the stand-in detects single images only. */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
