package com.mivorio.dev341420.app698346;

/** How the screens hand tracks to the player. */
enum PlayerType { STREAM }
