Well done, the first wave is gone. Every ship you destroy pays money. Ships that reach the base damage it.
