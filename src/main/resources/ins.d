StarDefence: stop the enemy ships before they reach your base at the end of their route.

Controls: the arrows or 2, 4, 6, 8 move the cursor, 1, 3, 7, 9 move it diagonally. 5 opens the panel at the cursor: on a free place the build panel, on a tower its own panel. 0 shows the overview of energy and towers. The right soft key pauses the game.

Building: in the build panel left and right choose the tower, 5 builds it. A tower costs money and uses energy. Generators give energy, all other towers use it.

Towers: a tower's panel shows its stats. Right shows the upgrade, 5 buys it; a tower has three levels. Left switches to selling, 5 sells it for three quarters of its price.

Waves: ships come in waves along the route. Destroyed ships give money and score. Every ship that gets through damages the base; when its health is gone the game is over.

Shop: after a wave you may buy health for the base and energy, as long as the ships did not get far. Up and down choose, left and right set the amount, 5 buys. More energy brings new tower types.
