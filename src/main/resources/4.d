Remember the shop: after a wave you may repair the base and buy energy, if ships did not get far along the route.
